/*
 * Declares one call that submits a moderator-access request carried by a ModeratorRequestByAdDto.
 */
package com.intel.unite.unite4.Libs;

import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorRequestByAdDto;

public interface IModerationAuthenticateRangerService {
    void requestModeratorAccessByAdAuthentication(ModeratorRequestByAdDto dto);
}
