// Stand-in for the IntelliJ platform: answers Messages dialogs in tests and scripted runs (gets the message text, returns the answer).
package com.intellij.openapi.ui;

@FunctionalInterface
public interface TestDialog {
    TestDialog OK = message -> Messages.OK;
    TestDialog NO = message -> Messages.NO;

    int show(String message);
}
