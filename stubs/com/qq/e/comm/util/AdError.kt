// Stand-in for the GDT (优量汇) ad SDK's error type (com.qq.e, not served on Maven Central).
package com.qq.e.comm.util

class AdError
