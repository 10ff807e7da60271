/*
 * Read-only view of an uploaded file's name and size.
 */
package hu.ralsaria.converter.jsf.util;

public interface NameSizeInterface {
	public String getFileName();

	public long getSize();
}
