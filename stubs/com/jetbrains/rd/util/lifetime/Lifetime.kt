// Stand-in for rd's Lifetime: nothing here ends one, so it has no members.
package com.jetbrains.rd.util.lifetime

class Lifetime
