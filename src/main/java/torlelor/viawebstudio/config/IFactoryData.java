/*
 * Factory contract that lets a container create a new T for an id and set that item's changed
 * flag.
 */
package torlelor.viawebstudio.config;

interface IFactoryData<T> {
	T create(int id);
	void setAlterado(Boolean alterado);
}
