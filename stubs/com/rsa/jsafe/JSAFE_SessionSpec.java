/* Stand-in for the legacy JSAFE device session spec of Crypto-J (the maker's other product). */
package com.rsa.jsafe;

public interface JSAFE_SessionSpec {
}
