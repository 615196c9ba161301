/*
 * Turns objects, maps, arrays and collections into JSON text by reflection and string building.
 * convertObjectToJSON gathers name/value pairs, taking them from a Map's String keys or from
 * getObjectFields. It renders each value with conertObjectJSONValue. That method handles strings,
 * booleans, numbers, arrays and collections itself and sends anything else back into
 * convertObjectToJSON, so nested objects recurse. Every list is joined with ", " and the last
 * separator is cut before the closing bracket. GSBaseData.toJSON relies on it.
 */
package com.melvolix.game717090;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class GSBase
{
    
    //#pragma mark - 反射
    public static ArrayList<GSBaseObjectField> getObjectFields(Object obj)
    {
        ArrayList<GSBaseObjectField> fieldsArray = null;
        
        Class objClass = obj.getClass();
        Field[] fields = null;
        
        // Walk up the hierarchy until a class that declares fields is found
        while (objClass != null)
        {
            fields = objClass.getDeclaredFields();
            
            objClass = objClass.getSuperclass();
            
            // Stops at the first class with at least one declared field; the superclass just read
            // is not used after the loop.
            if (fields == null || fields.length > 0)
            {
                break;
            }
        }
        
        if (fields != null && fields.length > 0)
        {
            fieldsArray = new ArrayList<GSBaseObjectField>();
            for (Field field : fields)
            {
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                Object fieldValue = null;
                
                try
                {
                    // Fields that cannot be read, such as private fields without setAccessible,
                    // keep a null value, which is later written as JSON null.
                    fieldValue = field.get(obj);
                }
                catch (Exception ex)
                {
                    
                }
                
                GSBaseObjectField reflectField = new GSBaseObjectField(fieldName, fieldType, fieldValue);
                fieldsArray.add(reflectField);
            }
        }
        
        return fieldsArray;
    }
    
    
    /**
     * Only String keys are used. Returns null for a null or empty map, or when no key is a String.
     * A null value is kept with no type.
     */
    public static ArrayList<GSBaseObjectField> getMapObjectFields(Map mapObj)
    {
        ArrayList<GSBaseObjectField> fieldsArray = null;
        
        if (mapObj != null && mapObj.size() > 0)
        {
            Set keySet = mapObj.keySet();
            // Fields come out in the map's key iteration order.
            for (Object key : keySet)
            {
                if (key instanceof String)
                {
                    Object value = mapObj.get(key);
                    
                    String fieldName = (String) key;
                    Class<?> fieldType = value == null ? null : value.getClass();
                    Object fieldValue = value;
                    
                    GSBaseObjectField reflectField = new GSBaseObjectField(fieldName, fieldType, fieldValue);
                    if (fieldsArray == null)
                    {
                        fieldsArray = new ArrayList<GSBaseObjectField>();
                    }
                    fieldsArray.add(reflectField);
                }
            }
        }
        
        return fieldsArray;
    }
    
    
    //#pragma mark - 转性JSOn字符串
    public static String conertObjectJSONValue(Object obj)
    {
        String valueStr = null;
        
        if (obj == null)
        {
            valueStr = null;
        }
        else if (obj instanceof String)
        {
            String objStr = (String) obj;
            // Backslashes are doubled first so the ones added before quotes are not doubled again;
            // CR and LF are removed, not escaped. a"b, newline, c becomes "a\"bc".
            valueStr = objStr.replace("\\", "\\\\");
            valueStr = valueStr.replace("\"", "\\\"");
            valueStr = valueStr.replace("\r", "");
            valueStr = valueStr.replace("\n", "");
            valueStr = "\"" + valueStr + "\"";
        }
        else if (obj instanceof Boolean || obj instanceof Number)
        {
            // For example, Boolean true gives true and the Double 3.5 gives 3.5, without quotes.
            valueStr = String.valueOf(obj);
        }
        else if (obj instanceof Object[])
        {
            Object[] arrayValue = (Object[]) obj;
            
            if (arrayValue != null && arrayValue.length >= 1)
            {
                
                valueStr = "[";
                for (Object objInArray : arrayValue)
                {
                    String objJSONValueStr = conertObjectJSONValue(objInArray);
                    // Elements that render as null, such as null entries, are left out, so [1,
                    // null, 2] gives [1, 2].
                    if (objJSONValueStr != null && objJSONValueStr.length() > 0)
                    {
                        valueStr += objJSONValueStr;
                        valueStr += ", ";
                    }
                }
                
                // Cuts the trailing ", ": "[1, 2, " becomes "[1, 2". If every element was dropped
                // the text is just "[", nothing is cut, and the result is "[]".
                if (valueStr.length() >= 3)
                {
                    valueStr = valueStr.substring(0, valueStr.length() - 2);
                }
                
                valueStr += "]";
            }
            else
            {
                valueStr = "[]";
            }
        }
        else if (obj instanceof ArrayList)
        {
            ArrayList arrayValue = (ArrayList) obj;
            if (arrayValue != null && arrayValue.size() >= 1)
            {
                valueStr = "[";
                
                for (Object objInArray : arrayValue)
                {
                    String objJSONValueStr = conertObjectJSONValue(objInArray);
                    if (objJSONValueStr != null && objJSONValueStr.length() > 0)
                    {
                        valueStr += objJSONValueStr;
                        valueStr += ", ";
                    }
                }
                
                if (valueStr.length() >= 3)
                {
                    valueStr = valueStr.substring(0, valueStr.length() - 2);
                }
                
                valueStr += "]";
            }
            else
            {
                valueStr = "[]";
            }
        }
        else if (obj instanceof Collection)
        {
            Collection arrayValue = (Collection) obj;
            if (arrayValue != null && arrayValue.size() >= 1)
            {
                valueStr = "[";
                
                for (Object objInArray : arrayValue)
                {
                    String objJSONValueStr = conertObjectJSONValue(objInArray);
                    if (objJSONValueStr != null && objJSONValueStr.length() > 0)
                    {
                        valueStr += objJSONValueStr;
                        valueStr += ", ";
                    }
                }
                
                if (valueStr.length() >= 3)
                {
                    valueStr = valueStr.substring(0, valueStr.length() - 2);
                }
                
                valueStr += "]";
            }
            else
            {
                valueStr = "[]";
            }
        }
        else
        {
            // Maps and all other objects become nested JSON objects, or null when they give no
            // fields.
            valueStr = convertObjectToJSON(obj);
        }
        
        return valueStr;
    }
    
    
    /**
     * Returns null for a null object or when no fields are found. The map {"a":1, "b":"x"} gives
     * {"a":1, "b":"x"}, in the map's key order.
     */
    public static String convertObjectToJSON(Object obj)
    {
        String objectJSONStr = null;
        
        ArrayList<GSBaseObjectField> fields = null;
        if (obj != null)
        {
            if (obj instanceof Map)
            {
                Map mapObj = (Map) obj;
                fields = getMapObjectFields(mapObj);
            }
            else
            {
                fields = getObjectFields(obj);
            }
            
            if (fields != null)
            {
                int fieldsCount = fields.size();
                if (fieldsCount >= 1)
                {
                    objectJSONStr = "{";
                    
                    for (int i = 0; i < fieldsCount; i++)
                    {
                        GSBaseObjectField field = fields.get(i);
                        if (field != null)
                        {
                            String fieldJSONValue = conertObjectJSONValue(field.value);
                            // A null rendered value is concatenated as the text null, which is
                            // valid JSON null; names are written without escaping.
                            objectJSONStr += "\"" + field.name + "\":" + fieldJSONValue + ", ";
                        }
                    }
                    
                    // Drop the trailing ", "
                    if (objectJSONStr.length() >= 3)
                    {
                        objectJSONStr = objectJSONStr.substring(0, objectJSONStr.length() - 2);
                    }
                    
                    objectJSONStr += "}";
                }
            }
        }
        
        return objectJSONStr;
    }
    
}
