/*
 * Single-method hook for cancelling an operation in progress.
 */
package torlelor.viawebstudio.util;

public interface ICancelavel {
	void cancelar();
}
