/*
 * Immutable role with an id, a name and a set of features, compared by value.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.Features;
import com.intel.unite.unite3.Libs.Models.FeaturesConverter;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.Set;

public class Role {
    public final int Id;
    public final String Name;
    /**
     * XStream writes and reads this feature set through FeaturesConverter.
     */
    @XStreamConverter(FeaturesConverter.class)
    public final Set<Features> Features;

    public Role(int id, String name, Set<Features> features) {
        Id = id;
        Name = name;
        Features = features;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Role)) return false;

        Role role = (Role) o;

        // Each nullable field counts as equal when both sides are null or both are equal, and as
        // unequal when only one side is null; Id is checked last.
        if ((Features != null && role.Features != null) ? !Features.equals(role.Features) : (Features != null) != (role.Features != null))
            return false;
        if ((Name != null && role.Name != null) ? !Name.equals(role.Name) : (Name != null) != (role.Name != null))
            return false;
        return Id == role.Id;
    }
}
