// Stand-in for the Cognos SDK type of the same name (the SDK can't be had): a content store object.
package com.cognos.developer.schemas.bibus._3;

public class BaseClass {
	private StringProp searchPath;
	private StringProp defaultName;
	private DateTimeProp modificationTime;

	public StringProp getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(StringProp searchPath) {
		this.searchPath = searchPath;
	}

	public StringProp getDefaultName() {
		return defaultName;
	}

	public void setDefaultName(StringProp defaultName) {
		this.defaultName = defaultName;
	}

	public DateTimeProp getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(DateTimeProp modificationTime) {
		this.modificationTime = modificationTime;
	}
}
