package com.norrirex.server.sql.lang;

/**
 * A TDS collation: locale id, comparison flags and sort id.
 */
public class Collation {

	private LCID lcid;
	private boolean ignoreCase;
	private boolean ignoreWidth;
	private boolean ignoreKana;
	private SortId sortId;

	public void setLcid(LCID lcid) {
		this.lcid = lcid;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public void setIgnoreWidth(boolean ignoreWidth) {
		this.ignoreWidth = ignoreWidth;
	}

	public void setIgnoreKana(boolean ignoreKana) {
		this.ignoreKana = ignoreKana;
	}

	public void setSortId(SortId sortId) {
		this.sortId = sortId;
	}

	/**
	 * The five bytes TDS sends: the locale id and flags as a little-endian int, then the sort id.
	 */
	public byte[] toBytes() {
		int info = lcid.getId() | (ignoreCase ? 0x100000 : 0) | (ignoreWidth ? 0x400000 : 0) | (ignoreKana ? 0x200000 : 0);
		return new byte[] { (byte) info, (byte) (info >> 8), (byte) (info >> 16), (byte) (info >> 24),
				(byte) sortId.getId() };
	}
}
