/*
 * Empty final class in the network package; it declares no members.
 */
package com.melroro.socialtrc20.network;

public final class ApiException$$ExternalSyntheticBackport0 {
}
