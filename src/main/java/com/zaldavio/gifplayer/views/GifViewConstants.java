/*
 * Holds the HTML fragments that wrap an image source into a full page. Concatenating BEFORE_IMAGE,
 * one of the two source prefixes, the source itself, and AFTER_IMAGE yields a page that centers
 * the image on a black background. The page loads jQuery from the app assets and scales the image
 * to 98% of the window once it loads. A click anywhere calls onClick on a global JavaScript object
 * named image.
 */
package com.zaldavio.gifplayer.views;

public final class GifViewConstants {

	/**
	 * Goes before a local path to form a file URL for the img src attribute.
	 */
	static final String BEFORE_IMAGE_FILE = "file://";
	/**
	 * Goes before base64 data, which is always labeled PNG whatever its real format.
	 */
	static final String BEFORE_IMAGE_STREAM = "data:image/png;base64,";

	/**
	 * Ends inside an open double-quoted src attribute, so the source that follows must not contain
	 * a double quote. The resize script keeps the aspect ratio: an image of width 400 and height
	 * 200 with targets of width 490 and height 980 becomes width 490 and height 245.
	 */
	static final String BEFORE_IMAGE =
		"<html>" +
		"  <meta charset=utf-8>" +
		"<style type=\"text/css\" title=\"text/css\">" +
		".center1 {" +
		" text-align: center;" +
		" }" +
		".center2 {" +
		" #left: 50%;" +
		" }" +
		".center3 {" +
		" margin: 0 auto;" +
		"  #left: -50%;" +
		" }" +
		".center1, .vcenter1 {" +
		" display: table;" +
		"  #display: block;" +
		"  #text-align: auto;" +
		" #position: relative;" +
		" }" +
		".center2, .vcenter2 {" +
		" display: table-cell;" +
		"  vertical-align: middle;" +
		" #position: absolute;" +
		" #top: 50%;" +
		" }" +
		".center3, .vcenter3 {" +
		" display: block;" +
		"  #position: relative;" +
		"  #top: -50%;" +
		" }" +
		"html, body {" +
		" width: 100%;" +
		" height: 100%; " +
		" margin: 0; " +
		" padding: 0;" +
		" }" +
		"div.content {" +
		" width: 100%;" +
		" height: 100%;" +
		" }" +
		"div.content-inner {" +
		" text-align: left;" +
		" margin: 0 auto;" +
		" opacity: 0.8;" +
		" }" +
		"</style>" +

		"<script src=\"file:///android_asset/jquery.min.js\"></script>" +

		"<script type=\"text/javascript\">;(function (a) {" +
		"    a.fn.aeImageResize = function (b) {" +
		"        var c = 0," +
		"            d = a.browser.msie && 6 == ~~a.browser.version;" +
		"        return !b.height && !b.width ? this : (b.height && b.width && (c = b.width / b.height), this.one(\"load\", function () {" +
		"            this.removeAttribute(\"height\"), this.removeAttribute(\"width\"), this.style.height = this.style.width = \"\";" +
		"            var a = this.height," +
		"                d = this.width," +
		"                e = d / a," +
		"                f = b.height," +
		"                g = b.width," +
		"                h = c;" +
		"            h || (f ? h = e + 1 : h = e - 1);" +
		"            if (f && a > f || g && d > g || f && g && a < f && d < g) e > h ? f = ~~ (a / d * g) : g = ~~ (d / a * f), this.height = f, this.width = g" +
		"        }).each(function () { (this.complete || d) && a(this).trigger(\"load\"), this.src = this.src" +
		"        }))" +
		"    }" +
		"})(jQuery); " +
		" </script>" +
		"  <script>" +
		"    $(function() {" +
		"      $( \".resizeme\" ).aeImageResize({ height: $(window).height() * 0.98, width: $(window).width() * 0.98 });" +
		"    });" +
		"  </script>" +

		"  <body bgcolor=\"black\" onclick=\"image.onClick();\">" +
		"<div class=\"center1 content\">" +
		"<div class=\"center2\">" +
		"<div class=\"center3\">" +
		"<div class=\"content-inner\">" +
		"<img id=\"gif\" style=\"display: block; margin: auto; \" class=resizeme src=\"";

	/**
	 * Closes the src quote, the img tag, the four nested divs, body and html.
	 */
	static final String AFTER_IMAGE = "\"></div></div></div></div></body></html>";
}
