/*
 * Stand-in for the AIR runtime's function type (the runtime is a host program, not rebuilt
 * here). The runtime calls it by the name that the context's getFunctions() gives it.
 */
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
