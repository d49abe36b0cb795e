// Stand-in for JediTerm's TtyConnector: no member of it is called here.
package com.jediterm.terminal

/**
 * Empty; JediTerm's interface declares read, write, close and others.
 */
interface TtyConnector
