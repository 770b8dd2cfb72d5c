/*
 * Passes moderator-access requests to RangerV4Client, pairing each DTO with the auth token of the
 * client's currently used Ranger; the client is set once in the constructor.
 */
package com.intel.unite.unite4.Libs;

import com.intel.unite.unite4.EnterpriseServer.RangerV4Client;
import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorRequestByAdDto;

public class ModerationAuthenticateRangerService implements IModerationAuthenticateRangerService {

    private final RangerV4Client _rangerV4Client;

    public ModerationAuthenticateRangerService(final RangerV4Client rangerV4Client) {
        _rangerV4Client = rangerV4Client;
    }

    @Override
    public void requestModeratorAccessByAdAuthentication(ModeratorRequestByAdDto dto) {
        // The token is fetched on every call, so getUsedRanger must return a Ranger at that
        // moment.
        _rangerV4Client.requestModeratorStatusByAdRetrofit(_rangerV4Client.getUsedRanger().getAuthtoken(), dto);
    }
}
