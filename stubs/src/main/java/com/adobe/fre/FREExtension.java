/*
 * Stand-in for the AIR runtime's extension entry type (the runtime is a host program, not
 * rebuilt here). The runtime calls initialize, then createContext, and dispose at the end.
 */
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
