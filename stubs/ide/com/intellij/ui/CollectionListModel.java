// Stand-in for the IntelliJ Platform (IDE host): a list model over a collection.
package com.intellij.ui;

import java.util.List;

import javax.swing.DefaultListModel;

public class CollectionListModel<T> extends DefaultListModel<T> {
  public void removeAll() {
    clear();
  }

  public void replaceAll(List<? extends T> items) {
    clear();
    addAll(items);
  }
}
