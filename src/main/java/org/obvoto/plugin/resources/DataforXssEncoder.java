/*
 * Copies a string char by char, replacing each of the five listed characters with its entity and
 * keeping all others, so a<b becomes a&lt;b; a null string throws at length().
 */
package org.obvoto.plugin.resources;

//xss转义类: 把 & < > " ' 转为HTML实体
public class DataforXssEncoder {

    public String filter(String string) {
        StringBuilder sb = new StringBuilder(string.length());
        for (char c : string.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
