/*
 * Generic callback for an asynchronous result: onSuccess receives the typed value, and onError
 * receives a MoleException.
 */
package unnamed;

import me.everything.mole.exceptions.MoleException;

public interface ResultCallback<T> {

    void onSuccess(T result);

    void onError(MoleException moleException);
}
