package com.bridetro.tsgoogle;

public final class R {
	public static final class bool {
		public static final int banners_enabled = 2131230720;
		public static final int is_demo_version = 2131230725;
		public static final int tapjoy_enabled = 2131230728;
	}
	public static final class string {
		public static final int admob_unit_id = 2131558402;
		public static final int ga_trackingId = 2131558495;
		public static final int bugsense_key = 2131558425;
		public static final int pushes_url = 2131558610;
	}
}
