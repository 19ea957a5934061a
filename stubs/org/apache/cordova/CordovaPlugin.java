// Stand-in for Apache Cordova's CordovaPlugin: the type that CordovaInterface's methods name; the app has no plug-ins.
package org.apache.cordova;

public class CordovaPlugin {
}
