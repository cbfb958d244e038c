// Stand-in for the Cognos SDK type of the same name (the SDK can't be had): a package.
package com.cognos.developer.schemas.bibus._3;

public class _package extends BaseClass {
	private StringProp routingServerGroup;

	public StringProp getRoutingServerGroup() {
		return routingServerGroup;
	}
}
