// Stand-in for the Gnutella core: only named in a signature of the front end.
package com.limegroup.gnutella.security;

public class User {
}
