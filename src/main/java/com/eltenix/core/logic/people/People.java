/*
 * The active player's profile. Each value set here is recorded as people data ("pl") of the
 * current level; values of one level are merged, a later value replacing an earlier one.
 */
package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.people.PeopleDataMetric;
import com.eltenix.core.logic.SDKClient;

public class People {

    public void setName(String name) {
        set("name", name);
    }

    public void setEmail(String email) {
        set("email", email);
    }

    public void setPhone(String phone) {
        set("phone", phone);
    }

    public void setGender(Gender gender) {
        set("gender", gender.getReasonCode());
    }

    public void setAge(int age) {
        set("age", age);
    }

    private void set(String key, Object value) {
        if (value != null)
            SDKClient.getInstance().addMetric(new PeopleDataMetric(key, value));
    }
}
