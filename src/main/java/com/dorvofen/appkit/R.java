package com.dorvofen.appkit;

public final class R {
	public static final class id {
		public static final int list;
		public static final int empty;
		public static final int name;
		public static final int text;
		
		static {
			list = 0x7f0f0056;
			empty = 0x7f0f0055;
			name = 0x7f0f0070;
			text = 0x7f0f0071;
		}
	}
	
	public static final class drawable {
		public static final int ic_launcher = 0x7f020078;
	}
	
	public static final class string {
		public static final int notice_heading = 0x7f080056;
		public static final int app_name = 0x7f080034;
		public static final int attribution_header = 0x7f080035;
		public static final int lorem_apache = 0x7f08004b;
		public static final int title_attribution_dialog = 0x7f08007d;
	}
	
	public static final class layout {
		public static final int frag_attribution;
		public static final int header_attribution;
		public static final int item_attribution_notice;
		
		static {
			frag_attribution = 0x7f04001d;
			header_attribution = 0x7f040024;
			item_attribution_notice = 0x7f040025;
		}
	}
	
	public static final class style {
		public static final int AppBaseTheme = 0x7f0a0003;
		public static final int AppTheme = 0x7f0a0074;
	}
}
