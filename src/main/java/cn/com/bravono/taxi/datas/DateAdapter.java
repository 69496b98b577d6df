/*
 * Gson adapter that reads a date from JSON either as epoch milliseconds, when the text is all
 * digits, or as a string parsed by DateUtil.DEFAULT_DATE_FORMATTER. It is registered on
 * AcountData's shared Gson for Date and its subclasses.
 */
package cn.com.bravono.taxi.datas;

import cn.com.bravono.taxi.util.DateUtil;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

public class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement value, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Date date;
        // A null element or an empty string yields a null date instead of an exception.
        if (value == null || value.getAsString().equals("")) {
            date = null;
        } else {
            try {
                // For example, "123" matches the all-digit pattern and becomes new Date(123), that
                // is 123 ms after the epoch, while text containing any other character goes to the
                // formatter. Any parse failure, or a digit string too long for a long, is caught
                // and yields null.
                if (value.getAsString().matches("^[0-9]*$")) {
                    long dateLong = value.getAsLong();
                    date = new Date(dateLong);
                } else {
                    String dateStr = value.getAsString();
                    date = DateUtil.DEFAULT_DATE_FORMATTER.parse(dateStr);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                date = null;
            } catch (Exception e) {
                e.printStackTrace();
                date = null;
            }
        }
        return date;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return null;
    }
}
