/*
 * Callback interface that hands a received NetworkStorage object to its implementer.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.NetworkStorage;

public interface InitListener {
    void onInit(NetworkStorage data);
}
