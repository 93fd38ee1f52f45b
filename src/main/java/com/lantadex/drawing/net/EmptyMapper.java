package com.lantadex.drawing.net;

/**
 * An empty mapper
 */
public class EmptyMapper extends BaseMapper {

	/**
	 * The protected constructor
	 */
	protected EmptyMapper() {
		// Protected, so only subclasses and classes in this package can construct it.
		super(null);
	}
	
}
