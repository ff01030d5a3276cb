// Stand-in for the Gnutella core: a message that cannot be read.
package com.limegroup.gnutella.messages;

public class BadPacketException extends Exception {
}
