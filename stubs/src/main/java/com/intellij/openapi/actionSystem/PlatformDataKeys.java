// Stand-in for the IntelliJ platform: more data keys (the common ones are inherited).
package com.intellij.openapi.actionSystem;

public class PlatformDataKeys extends CommonDataKeys {
}
