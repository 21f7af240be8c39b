package de.garbenor.farmpilot.app.tasks;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * this Helper class makes manual transformation of attachments unnecessary, it allows the gson deserializer to know which type it should use
 */
public class AttachmentDeserializer implements JsonDeserializer<List<AttachmentInfo>> {
    @Override
    public List<AttachmentInfo> deserialize(JsonElement json, Type type,
                                            JsonDeserializationContext context) throws JsonParseException {
        // A null element gives a null list, not an empty one; anything other than a JSON array
        // throws from getAsJsonArray.
        if (json==null)
            return null;
        List<AttachmentInfo> data = new ArrayList<>();
        for (JsonElement elt : json.getAsJsonArray()) {
            // Each element goes back through the context, so AttachmentInfo fields use Gson's
            // default mapping.
            data.add((AttachmentInfo) context.deserialize(elt, AttachmentInfo.class));
        }
        return data;
    }
}
