/*
 * Serializable holder of a count, a byte payload and a timestamp.
 */
package biz.valdelix.blockpuzzle.bpnew;

import java.io.Serializable;

class PersistedState implements Serializable {
    int count = 0;
    byte[] payload = new byte[0];
    long timestamp = 0;
}
