/*
 * Mutable holder for one resolution value kept as a string.
 */
package com.elvotia.app.model;

public class ResolutionModel
{
	public String resolution;

	public ResolutionModel(String resolution) {
		this.resolution = resolution;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

}
