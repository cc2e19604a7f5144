/*
 * Builds an XHTML page that lists files and directories as a table. A caller constructs it with a
 * URL path prefix and a title, calls append once per entry, then calls toString to render the
 * page. Rows pile up in one shared tbody element, and a flag set by append decides the header of
 * the delete column. Each name links to the path plus its URL-encoded name; deletable entries get
 * an image button that calls a page script, which sends an HTTP DELETE to that same URL and
 * reloads the list on success.
 */
package dtv.util.net.htmlfile;

import dtv.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oracle.retail.xstore.util.htmlgen.builder.AttributeName;
import oracle.retail.xstore.util.htmlgen.builder.ComplexElement;
import oracle.retail.xstore.util.htmlgen.builder.Element;
import oracle.retail.xstore.util.htmlgen.builder.ElementFactory;
import oracle.retail.xstore.util.htmlgen.builder.SimpleElement;

/**
 * builds an HTML page listing files and directories
 */
public class HtmlFileListBuilder {

  /**
   * Image source of the delete button on each row whose entry allows deletion.
   */
  private static final String ICON_DELETE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAuVJREFUeNrEl99qE0EUxjeTTegWL0QEKRTxyogv0CDeSLWK+gRCX0AFb4RQBO9EeiMoaB9A8AUUpbbihQrWJ7C9FP8gqFQvkpI/G39fmA3bNLs7iXE7cLrpzjnf983M2Zk5hddv33tJrdFo9H/7vn+Ex1K32z2HHcWmMaO+QqEQYnXsE7bGq7vtdvt7EAReVvMzHXx/HqKHAFaKxaJnjOkZRD1TkxDsQBiGJ2WdTucGvputVutaqVR6NZYAgg8C8gLiKiBeuVxOBInESFjUJBiMdYRt0HcBjO1hsSaB/Ayj+EpgVdPILHijNsUoFow5YYE57yQAxysErAMQaOT/2oQhLDBfCjtVgFTi+JgAM86o02ZDmMIenAkTIz+Ew1MH8hXsMF9IIW56h913EPFMXHsEkCzPSbrAYeRLEP4c8snq3e2smYBjSly7BNikm3NZc4h+60mCvcO61t7Yvj8uOSGuaCmMHf3KGAl3Kvb79KiJCeejngCUzKCokjH1NcXZtY5mYjAH+u/t/nIzbSngPC5uzUBNO1xGuwdw23WE+HZ4PEjzsZw1baHn4ztYAmB71PUhppXWL05x+/yZzRKgRPMm3MTJMsxKwHR0qDiMysnRRbA4xa0lMK4CJtmsgIy5z6Fp9CFKcicWp7gloL6PAuoS8JlbTO4CxCluCVjdRwGrSsJlvsfcBVjOZcPB8I1tcYs7XG7k4hKnuKNr9VUOhtwEiAvO6/3jWFdnFG1kiWCHqzjsgseyyOH6AOfarms5ii6yLl94TqUczR9dio20qYdjBwGX9lzJUPSLjss4hf8jH4QpbHHA9WPordguxeKkRcTIFwcrJTPkuvQExwUCdiaRmMIQljCF7VQZ2ZmYUVmlAnWc2VCMYoUhrKQa0aRcHLdJmCoJucCutSmwZrPZA9YuFj8/9Fvv1Ccf+fL/lmKpKatJdaFTdQyoPpcTtjy/BfBZhKk8DwbK84Ytz1XW3XEtz/8KMAAVcuPR705Q8gAAAABJRU5ErkJggg==";

  /**
   * Drawn as the centered CSS background of cells with class "file".
   */
  private static final String ICON_FILE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAA3XAAAN1wFCKJt4AAAAB3RJTUUH4gQUDykdkb/CLgAAALRJREFUOMtjYKAQMMIYlQ3NPoz//q9hYGBgx6H0EhvTX+eGhoY3yKIscOl//0wYGBg62prqG9C1VtU1/WdgYFj26x/TodKGBqfuhoYXMDkmYp3a1lTbycDwfxXrP+adDQ0NIiQbUFXXXM7AwPSdgeE/18+/TFkYXsAP/ncyMPwXhHr2JSPjfyaSDGhrqq9AuKQRJYyYKI3GUQMGgwHI6eA0AwPj2qq6pnoCen7+Z2IMYqAWAABViDOF8JK/LgAAAABJRU5ErkJggg==";

  /**
   * Drawn as the centered CSS background of cells with class "dir".
   */
  private static final String ICON_DIR = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAA3XAAAN1wFCKJt4AAAAB3RJTUUH4gQeEDotrk63OQAAAFJJREFUOMtjYKAQMDIwMDBU1TUeZWBgtMKU/n+kraneFp8BTFBzrHCYb0OkC5r+k+54wq6jRhgQdgGBMMBrtw1SIJIPRg0YRAb8P0KG3sMM1AAAF3EVjnK8vFUAAAAASUVORK5CYII=";

  /**
   * Blank cell used for icons, for the size and date of directories, and for rows that cannot be
   * deleted.
   */
  private static ComplexElement makeNbspCell() {
    return ElementFactory.td().setTrustedText("&nbsp;");
  }

  /**
   * Example: "my file.txt" becomes "my%20file.txt"; a literal '+' in a name is already "%2B"
   * before the replace runs, so it is kept.
   */
  private static String urlEncode(String s) {
    try {
      // Form encoding turns spaces into '+', which a path keeps as a plus sign, so they become "%20".
      return URLEncoder.encode(s, StandardCharsets.UTF_8.name()).replace("+", "%20");
    } catch (UnsupportedEncodingException ex) {
      throw new Error(ex); // should never happen with UTF-8
    }
  }

  /** escapes a value for use inside a single-quoted JavaScript string */
  private static String jsEscape(String s) {
    // Backslashes are doubled first; escaping quotes first would double the backslashes just
    // added. Example: a'b becomes a\'b.
    return s.replace("\\", "\\\\").replace("'", "\\'");
  }

  private final String _title;

  private final String _path;

  /**
   * Each append adds a row here and toString places this element in the table, so a later toString
   * also shows rows appended since.
   */
  private final ComplexElement _tbody = ElementFactory.customElement("tbody");

  /**
   * Set once any deletable entry is appended; toString labels the last header column "Delete" when
   * set and leaves it blank otherwise.
   */
  private boolean _anyDeletes;

  public HtmlFileListBuilder(String argPath, String argTitle) {
    _path = argPath;
    _title = argTitle;
  }


  public void append(IFileInfo argFile) {
    // A null size marks a directory, which gets no size or date text.
    boolean isDir = argFile.getSize() == null;
    ComplexElement name = ElementFactory.td()
        .addChild(
            ((ComplexElement) ElementFactory.a().setAttribute(
                AttributeName.href,
                _path + urlEncode(argFile.getFilename())))
                    .setText(argFile.getFilename()));
    ComplexElement icon;
    ComplexElement size;
    ComplexElement date;
    if (isDir) {
      icon = makeNbspCell().setClass("dir").setAlt("directory");
      date = size = makeNbspCell();
    } else {
      icon = makeNbspCell().setClass("file").setAlt("file");
      // A file's size is shown as a human-readable byte count, not raw bytes.
      size = ElementFactory.td()
          .setText(StringUtils.byteCountToHumanReadible(argFile.getSize()));
      date = ElementFactory.td().setText(argFile.getModifiedTime());
    }
    ComplexElement row = ElementFactory.tr().addChild(icon, name, size, date);
    ComplexElement delete;
    // The onclick calls deleteFile, a function defined only in the script that toString adds to
    // the body.
    if (argFile.isDeleteAllowed()) {
      _anyDeletes = true;
      // The file name is escaped for a single-quoted JavaScript literal, so a name such as
      // it's.txt does not end the string early.
      delete = ElementFactory.td().addChild(
          ElementFactory.input().setType("image").setSrc(ICON_DELETE)
              .setAlt("Delete " + argFile.getFilename())
              .setAttribute(
                  AttributeName.onclick,
                  "javascript:deleteFile('" + jsEscape(argFile.getFilename())
                      + "')"));
    } else {
      delete = makeNbspCell();
    }
    // Every row gets a fifth cell, blank when deletion is not allowed, so rows line up with the
    // five header columns.
    row.addChild(delete);
    _tbody.addChild(row);
  }


  /**
   * @return the HTML page
   */
  @Override
  public String toString() {
    // The whole document is rebuilt on each call; only the rows in _tbody persist between calls.
    ComplexElement html = ((ComplexElement) ElementFactory.html()
        .setAttribute("xmlns", "http://www.w3.org/1999/xhtml"))
            .setAttribute("xml:lang", "en")
            .setAttribute("lang", "en");
    ComplexElement head = ElementFactory.head();
    head.addChild(
        ((ComplexElement) ElementFactory.customElement("meta")
            .setAttribute("http-equiv", "content-type"))
                .setAttribute("content", "text/html; charset=utf-8"))
          .addChild(
              ((ComplexElement) ElementFactory.style().setType("text/css"))
                  .setText("body{font-family:arial;}"
                      + "table{width:100%;border-collapse:collapse;}"
                      + "th{text-align:left;color:white;background-color:black;}"
                      + "tr:nth-child(even){background-color:#f2f2f2;}"
                      + "a:link{color:#0000e2;text-decoration:none;}"
                      + ".file{background:no-repeat center url(" + ICON_FILE + ")}"
                      + ".dir{background:no-repeat center url(" + ICON_DIR + ")}"))
          .addChild(
              ElementFactory.title().setText(_title));
    html.addChild(head);
    ComplexElement body = ElementFactory.body();
    body.addChild(ElementFactory.h1().setText(_title));
    body.addChild(
        ElementFactory.customElement("table")
            .addChild(
                ElementFactory.customElement("thead").addChild(
                    ElementFactory.tr().addChild(
                        ElementFactory.th().setTrustedText("&nbsp;"),
                        ElementFactory.th().setText("Name"),
                        ElementFactory.th().setText("Size"),
                        ElementFactory.th().setText("Last Modified"),
                        ElementFactory.th().setText(_anyDeletes ? "Delete" : ""))))
            .addChild(_tbody));
          // The script asks for confirmation, then sends DELETE to the path plus the encoded name;
          // a 204 or a 404 reloads the page so an entry already gone also drops from the list, and
          // other statuses show the status text and response body.
          body.addChild(
              ElementFactory.customElement("script")
                  .setTrustedText(
                      "function deleteFile(name){if(confirm('Are you sure you want to delete '+name+'?')){"
                          + "var xhr=new XMLHttpRequest();xhr.onload=function(){"
                          + "if(xhr.status==204||xhr.status==404)location.reload();"
                          + "else alert('Response:'+xhr.statusText+':'+xhr.response)};"
                          + "xhr.onerror=function(){alert('Unable to delete.')};"
                          + "xhr.ontimeout=function(){alert('Unable to delete.')};"
                          + "xhr.open('DELETE','" + _path
                          + "'+encodeURIComponent(name));xhr.send();}}"));
        html.addChild(body);
    // The doctype is prepended as plain text ahead of the rendered html element.
    return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
            + html.getFormattedValue();
  }
}
