/*
 * Empty final class in the app package; it declares no members.
 */
package com.melroro.socialtrc20;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
