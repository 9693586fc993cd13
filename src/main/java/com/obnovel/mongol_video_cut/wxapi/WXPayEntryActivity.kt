package com.obnovel.mongol_video_cut.wxapi

import com.jarvan.fluwx.wxapi.FluwxWXEntryActivity

/**
 * 微信支付回调入口，同样交由 fluwx 处理
 */
class WXPayEntryActivity : FluwxWXEntryActivity()
