/*
 * Holds one related-content entry read from a server JSON object. It writes that entry back as a
 * flat JSON string, renaming contentId to id, contentType to type and thumbnailUrl to
 * thumbnailURL.
 */
package com.melvolix.game717090;

import org.json.JSONObject;

public class GLRelatedContentElement
{
    
    public String id = null;
    public String contentType = null;
    public String title = null;
    public String thumbnailURL = null;
    public String adId = null;
    
    /**
     * Returns null for a null object, or when getString fails for any of the five keys. A
     * half-filled element is never returned.
     */
    public static GLRelatedContentElement relatedContentElementFromJSONObject(JSONObject obj)
    {
        GLRelatedContentElement relatedContentElement = null;
        
        if (obj != null)
        {
            try
            {
                relatedContentElement = new GLRelatedContentElement();
                relatedContentElement.id = obj.getString("contentId");
                relatedContentElement.contentType = obj.getString("contentType");
                relatedContentElement.title = obj.getString("title");
                relatedContentElement.thumbnailURL = obj.getString("thumbnailUrl");
                relatedContentElement.adId = obj.getString("adId");
                
            }
            catch (Exception ex)
            {
                relatedContentElement = null;
            }
        }
        
        return relatedContentElement;
    }
    
    
    //#pragma mark - ToJSON
    public String toJSON()
    {
        // Values are inserted as they are, with no escaping, so a null field becomes the quoted
        // text "null".
        String dataStr =
        
        "{" +
        "\"id\":\"" + this.id + "\"" +
        ", \"type\":\"" + this.contentType + "\"" +
        ", \"title\":\"" + this.title + "\"" +
        ", \"thumbnailURL\":\"" + this.thumbnailURL + "\"" +
        ", \"adId\":\"" + this.adId + "\"" +
        "}";
        
        return dataStr;
    }
    
    
}
