package com.torberel.core.metadata;

import com.torberel.core.DigitalException;

/**
 * Exceptions to handle SystemCatalogManager failure.
 *
 */
public class CatalogException extends DigitalException
{
	/**
	 * Carries only a message, with no cause chained.
	 */
	public CatalogException( String message )
	{
		super(message);
	}
}
