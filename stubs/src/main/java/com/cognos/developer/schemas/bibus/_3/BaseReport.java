// Stand-in for the Cognos SDK type of the same name (the SDK can't be had): a stored report.
package com.cognos.developer.schemas.bibus._3;

public class BaseReport extends BaseClass {
}
