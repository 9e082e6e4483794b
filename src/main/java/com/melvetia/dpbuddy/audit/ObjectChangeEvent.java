/*
 * Lombok generates fluent accessors (type() and type(value)), a constructor taking the required
 * type and name, and a no-argument constructor that Jackson uses. Equality covers only type and
 * name. Jackson serializes fields directly and skips nulls; asJsonString and fromJsonString wrap
 * that, and dpObject turns the pair back into a DPObject.
 */
package com.melvetia.dpbuddy.audit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.util.JsonJacksonUtils;

import java.util.Calendar;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent=true)
@EqualsAndHashCode(of = {"type", "name"})
@RequiredArgsConstructor
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectChangeEvent {
    
    // Lombok adds null checks that throw NullPointerException in the generated constructor and
    // setter.
    @NonNull 
    private String type;
    @NonNull 
    private String name;
    // Defaults are set on construction; values present in JSON being deserialized replace them.
    private Date updated = new Date();
    private String userName = System.getProperty("user.name");
    private String dpUserName;
    private Date expiration;
    private String usage;
    
    // Counted from the current moment: 30 gives the same time of day 30 calendar days later, and a
    // negative value gives a past date.
    public void setExpirationInDays(int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, days);
        expiration = c.getTime();
    }
    
    public String asJsonString() {
        return JsonJacksonUtils.serialize(this);
    }    
    
    public static ObjectChangeEvent fromJsonString(String changeEventStr) {
        return JsonJacksonUtils.deserialize(changeEventStr, ObjectChangeEvent.class);
    }
    
    public DPObject dpObject() {
        return new DPObject(type, name);
    }
}
