/*
 * One listed entry for the page; null size means a directory.
 */
package dtv.util.net.htmlfile;

public interface IFileInfo {

  String getFilename();


  String getModifiedTime();


  Long getSize();


  boolean isDeleteAllowed();
}
