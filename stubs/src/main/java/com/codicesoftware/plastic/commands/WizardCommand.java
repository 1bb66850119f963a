// Stand-in for the client library: the configuration check behind the settings page's configure button: the client must reach the server.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.PlasticShell;

public class WizardCommand {
    public static void launchWizard(String cmPath) throws PlasticException {
        PlasticShell.testConnection(cmPath);
    }
}
