/*
 * Alias resources, built by Resource.create for type 6, reuse XmlLoader unchanged.
 */
package com.meldetec.rutando.rcisneros.resource;

public class AliasResource extends XmlLoader
{
	public AliasResource(Source data, boolean cacheable)
	{
		super(data, cacheable);
	}
}
