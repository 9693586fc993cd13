package com.obnovel.mongol_video_cut.wxapi

import com.jarvan.fluwx.wxapi.FluwxWXEntryActivity

/**
 * 微信回调入口，交由 fluwx 处理
 */
class WXEntryActivity : FluwxWXEntryActivity()
