/*
 * Link action whose URL scheme decides its type. The parameter left after the scheme prefix is
 * computed once, in the three-argument constructor.
 */
package com.fenvitor.player.library.data.model;

public class LinkAction extends Action {
    public enum Types  {WEB,DIAL,SIP,MAILTO,SHARE,TWITTER,IREPORT, RSS, POLL};

    private String url;
    private String param;
    private Types type;
    private String imageUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public LinkAction() {
        super();
    }

    /**
     * Only this constructor parses the URL. The no-argument constructor leaves type and param
     * null.
     */
    public LinkAction(String name, String url, String iconUrl) {
        setName(name);
        this.url=url;
        this.imageUrl=iconUrl;
        this.param=null;
        Parse();
    }

    public String getParam() {
        // Falls back to the whole URL when parsing produced no parameter, as it does for ireport
        // links and for URLs that match no scheme.
        if(param==null) return url;
        return param;
    }

    public Types getType() {
        return type;
    }

    private void Parse() {
        if(url.contains("http://")) {
            param=url.substring(7);
            type=Types.WEB;
        } else if(url.contains("https://")) {
            param=url.substring(8);
            type=Types.WEB;
        } else if(url.contains("dial://")) {
            param=url.substring(7);
            type=Types.DIAL;
        } else if(url.contains("sip://")) {
            param=url.substring(6);
            type=Types.SIP;
        } else if(url.contains("mailto://")) {
            param=url.substring(9);
            type=Types.MAILTO;
        } else if(url.contains("share://")) {
            param=url.substring(8);
            type=Types.SHARE;
        } else if(url.contains("twitter://")) {
            param=url.substring(10);
            type=Types.TWITTER;
        } else if(url.contains("ireport://")) {
            param=null;
            type=Types.IREPORT;
        }
        else if(url.contains("feed://")) {
            param=url.substring(7);
            type=Types.RSS;
        } else if(url.contains("poll://")) {
            param=url.substring(7);
            type=Types.POLL;
            url=url.replaceFirst("poll://","http://");
        }
    }
}
