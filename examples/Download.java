import dtv.util.net.download.HttpFileDownloader;
import dtv.util.net.download.SetOfHashes;

import java.io.File;
import java.net.URL;

/**
 * Downloads a URL to a file, resuming a partial file, and prints the file's SHA-512 and MD5.
 */
public class Download {
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.out.println("usage: Download <url> <file>");
      return;
    }
    HttpFileDownloader downloader = new HttpFileDownloader();
    downloader.setResume(true);
    SetOfHashes hashes = downloader.downloadFile(new URL(args[0]), new File(args[1]));
    System.out.println("SHA-512 " + hashes.getHash("SHA-512"));
    System.out.println("MD5     " + hashes.getHash("MD5"));
  }
}
