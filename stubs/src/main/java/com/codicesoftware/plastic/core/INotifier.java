// Stand-in for the client library: per-item progress of a command.
package com.codicesoftware.plastic.core;

import java.io.File;

public interface INotifier {
    void StartWork(File path);

    void Success(File path, int returnValue);

    void Error(File path, PlasticException e);
}
