// Stand-in for the IntelliJ Platform (IDE host): what is told of a finished checkout.
package com.intellij.openapi.vcs;

import java.io.File;

public interface CheckoutProvider {
  interface Listener {
    void directoryCheckedOut(File directory);

    void checkoutCompleted();
  }
}
