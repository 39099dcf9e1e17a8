/*
 * Rebuilds a JSON configuration tree, passing every string value through a decrypt function and
 * recursing through nested objects and arrays. A string that itself parses as a JSON object is
 * treated as embedded configuration: its own strings are decrypted recursively and the result is
 * written back as a serialized string. Any other string goes whole to the function. Numbers,
 * booleans and null are copied unchanged, and a new tree is returned rather than the input being
 * altered.
 */
package org.talend.components.dataprep.preparation;

import java.io.StringReader;
import java.util.function.Function;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonParsingException;

import lombok.RequiredArgsConstructor;

import org.apache.johnzon.core.JsonReaderImpl;

@RequiredArgsConstructor
public class ConfigDecryptor {

    /**
     * The function maps each plain string leaf to its clear text, and its result becomes the new
     * string value.
     */
    private final Function<String, String> decryptFunction;

    public JsonObject decrypt(JsonObject cfg) {
        JsonObjectBuilder builder = decryptObject(cfg);
        return builder.build();
    }

    private JsonObjectBuilder decryptObject(JsonObject cfg) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        cfg.forEach((key, value) -> {
            if(value instanceof JsonObject){
                builder.add(key, decryptObject((JsonObject)value));
            }else if(value instanceof JsonArray){
                JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
                decryptArray((JsonArray) value, arrayBuilder);
                builder.add(key, arrayBuilder);
            }else if(value instanceof JsonString){
                builder.add(key, decryptText((JsonString) value));
            }else{
                builder.add(key, value);
            }
        });
        return builder;
    }

    /**
     * Converted elements are appended to target in source order, using the same type dispatch as
     * decryptObject, so arrays nested inside arrays are handled too.
     */
    private void decryptArray(JsonArray source, JsonArrayBuilder target) {
        for (JsonValue value : source) {
            if(value instanceof JsonObject){
                target.add(decryptObject((JsonObject) value));
            }else if(value instanceof JsonArray){
                JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
                decryptArray((JsonArray) value, arrayBuilder);
                target.add(arrayBuilder);
            }else if(value instanceof JsonString){
                target.add(decryptText((JsonString) value));
            }else{
                target.add(value);
            }
        }
    }

    /**
     * Example: the string {"password":"x"} parses as an object, so "x" is decrypted and the result
     * is returned as the string {"password":"<clear>"}. A string such as abc fails to parse and is
     * decrypted directly.
     */
    private JsonString decryptText(JsonString encrypted){
        try (JsonReader reader = Json.createReader(new StringReader(encrypted.getString()))) {
            JsonObject jsonObject = reader.readObject();
            JsonObject clearJson = decryptObject(jsonObject).build();
            return Json.createValue(clearJson.toString());
        }catch(JsonReaderImpl.NothingToRead | JsonParsingException | ClassCastException ex){
            return Json.createValue(decryptFunction.apply(encrypted.getString()));
        }
    }
}
