// Stand-in for the Cognos SDK type of the same name (the SDK can't be had).
package com.cognos.developer.schemas.bibus._3;

public class Report extends BaseReport {
}
