// Stand-in for the Flutter embedding, which no registry here serves: only the members that the
// plug-in, its example and its tests call.
package io.flutter.plugin.common;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }
}
