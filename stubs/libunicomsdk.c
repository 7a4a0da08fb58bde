/*
 * Stand-in for the billing SDK's native library libunicomsdk. It holds nothing: the build compiles it
 * with gcc into a shared library for this machine, so that Utils' System.load accepts it.
 */
