// Stand-in for the IntelliJ Platform (IDE host): thrown by checkCanceled after the user cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
