/*
 * Unload stop, a Serializable AbstractLoad with no fields of its own.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;

public class Unload extends AbstractLoad implements Serializable  {

	private static final long serialVersionUID = 1L;

}
