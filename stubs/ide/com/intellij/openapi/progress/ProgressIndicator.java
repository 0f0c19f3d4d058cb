// Stand-in for the IntelliJ Platform (IDE host): a running task's text and cancel flag.
package com.intellij.openapi.progress;

import java.util.function.Consumer;

public class ProgressIndicator {
  private volatile boolean canceled;
  private volatile Consumer<String> onText = t -> {};

  public void setText(String text) {
    onText.accept(text);
  }

  public void setIndeterminate(boolean indeterminate) {
  }

  public void cancel() {
    canceled = true;
  }

  public void checkCanceled() {
    if (canceled) throw new ProcessCanceledException();
  }

  void onText(Consumer<String> show) {
    onText = show;
  }
}
