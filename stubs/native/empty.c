/* Stand-in for ZBar's native libraries iconv and ZBarDecoder: an empty host library, so that
   QrScan's System.loadLibrary calls succeed. The decoding itself is done in Java (net.sourceforge.zbar). */
