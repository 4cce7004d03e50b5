/*
 * Builds a SiteRepository over a fresh WebService, first handing WebService the token saved in
 * preferences, or an empty string if none.
 */
package com.elnovia.icsp.webReq

import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.tools.util.SPUtil

object SiteRepositoryProvider {

    fun provideGetAllSiteRepository(): SiteRepository {
        WebService.setToken(SPUtil.get(MyApp.instance, MyConstant.SP_TOKEN, "", SPUtil.usrinfo) as String)
        return SiteRepository(WebService.create())
    }
}
