/*
 * Requests the related-content list for one content item and keeps the parsed entries. The hooks
 * supply a data port name and a JSON POST body asking for page 1 with 20 entries. The body takes
 * contentId from the id field and contentType from relatedContentType. When the server's reply
 * arrives as a JSON array, each entry becomes a GLRelatedContentElement. toJSON writes the kept
 * list back out as a relatedContentElements array.
 */
package com.melvolix.game717090;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GLRelatedContent extends GLData
{
    
    /**
     * Chooses the contentType sent in the request body: news goes out as "news" and game as
     * "shouyou".
     */
    public enum kGLRelatedContentType
    {
        news,
        game
    }
    
    public kGLRelatedContentType relatedContentType = kGLRelatedContentType.news;
    
    
    /**
     * Null until a reply is handled; each reply then replaces it with a new list, which may be
     * empty.
     */
    public ArrayList<GLRelatedContentElement> relatedContentElements = null;
    
    
    
    //#pragma mark - Build
    public GLRelatedContent(String relatedId, kGLRelatedContentType type)
    {
        super(relatedId);
        
        this.relatedContentType = type;
    }
    
    
    //#pragma mark - ToJSON
    public String toJSON()
    {
        // Stays null, and is returned as null, when there are no elements; two elements A and B
        // give {"relatedContentElements":[A, B]}.
        String jsonStr = null;
        
        if (this.relatedContentElements != null && this.relatedContentElements.size() > 0)
        {
            for (GLRelatedContentElement relatedContentElementObj : this.relatedContentElements)
            {
                if (jsonStr == null)
                {
                    
                    jsonStr = "{\"relatedContentElements\":[";
                    jsonStr += relatedContentElementObj.toJSON();
                }
                else
                {
                    jsonStr += ", ";
                    jsonStr += relatedContentElementObj.toJSON();
                }
            }
            
            if (jsonStr != null)
            {
                jsonStr += "]}";
            }
            
        }
        
        return jsonStr;
    }
    
    
    
    
    //#pragma mark - Extension
    @Override
    protected String didGetServerDataPort()
    {
        // In GSBaseData.getDataWithHandler a port name like this is appended to the server URL
        // after a '/'.
        return "TwoCorrelation";
    }
    
    @Override
    protected String didGetRequestParamsForPOST()
    {
        // A null id is sent as an empty string rather than the text null.
        String contentId = "";
        if (this.id != null)
        {
            contentId = this.id;
        }
        
        String contentType = "news";
        switch (this.relatedContentType)
        {
            case game:
                contentType = "shouyou";
                break;
                
            default:
                break;
        }
        
        // For id "42" and type game this yields {"contentId":"42", "contentType":"shouyou",
        // "pageIndex":1, "elementsCountPerPage":20}; paging is fixed to the first page of 20.
        String paramsStr =
        "{" +
        "\"contentId\":\"" + contentId + "\"" +
        ", \"contentType\":\"" + contentType + "\"" +
        ", \"pageIndex\":1" +
        ", \"elementsCountPerPage\":20" +
        "}";
        
        return paramsStr;
    }
    
    @Override
    protected void didReciveJSONObjectFromServer(JSONObject jsonObj, JSONArray jsonObjArray)
    {
        // The superclass handles the reply first; the element list is rebuilt after that.
        super.didReciveJSONObjectFromServer(jsonObj, jsonObjArray);
        
        // Built before the array is checked, so an empty or null array still drops the old
        // elements and leaves an empty list.
        this.relatedContentElements = new ArrayList<GLRelatedContentElement>();
        
        if (jsonObjArray != null && jsonObjArray.length() >= 1)
        {
            if (jsonObjArray != null)
            {
                // An exception partway through stops the loop and is logged; elements added before
                // it stay in the list.
                try
                {
                    int jsonObjectsCount = jsonObjArray.length();
                    
                    for (int eleIndex = 0; eleIndex < jsonObjectsCount; eleIndex++)
                    {
                        JSONObject relatedContentElementJSONObject = jsonObjArray.getJSONObject(eleIndex);
                        
                        GLRelatedContentElement relatedContentElement = GLRelatedContentElement.relatedContentElementFromJSONObject(relatedContentElementJSONObject);
                        // Entries missing any required key come back null and are skipped without
                        // stopping the loop.
                        if (relatedContentElement != null)
                        {
                            this.relatedContentElements.add(relatedContentElement);
                        }
                    }
                    
                    
                }
                catch (Exception ex)
                {
                    GSBaseLog.log("GLRelatedContent从JSON中建立出错:\n" + ex.toString());
                }
            }
        }
    }
    
    
    
}
