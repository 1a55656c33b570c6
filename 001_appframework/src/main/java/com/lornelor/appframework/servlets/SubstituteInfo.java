/*
 * Holds one source-to-substitute text pair plus two numeric identifiers in a plain bean with no
 * checks. XMLPage copies these pairs into its parallel arrays. Both ids stay -1 until they are
 * set.
 */
package com.lornelor.appframework.servlets;

public class SubstituteInfo {
	private long id = -1L;
	private long individualId = -1L;
	private String source = null;
	private String substitute = null;

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public void setIndividualId(long individualId) {
		this.individualId = individualId;
	}

	public long getIndividualId() {
		return this.individualId;
	}

	public void setSubstitute(String source, String substitute) {
		this.source = source;
		this.substitute = substitute;
	}

	public String getSource() {
		return this.source;
	}

	public String getSubstitute() {
		return this.substitute;
	}
}
