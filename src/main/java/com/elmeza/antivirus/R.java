package com.elmeza.antivirus;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f050000;
		public static final int activity_vertical_margin = 0x7f050001;
	}

	public static final class drawable {
		public static final int arrow_right = 0x7f020000;
		public static final int avc = 0x7f020001;
		public static final int avt = 0x7f020002;
		public static final int bk_actionbar_pressed = 0x7f020003;
		public static final int bk_scan = 0x7f020004;
		public static final int button_actionbar_selecotr = 0x7f020005;
		public static final int button_menu_selector = 0x7f020006;
		public static final int button_rate = 0x7f020007;
		public static final int button_scan_selector = 0x7f020008;
		public static final int button_solid_green = 0x7f020009;
		public static final int button_virus_delete_selector = 0x7f02000a;
		public static final int circle = 0x7f02000b;
		public static final int circular_progress_bar = 0x7f02000c;
		public static final int five_star = 0x7f02000d;
		public static final int ic_default = 0x7f02000e;
		public static final int ic_dialog = 0x7f02000f;
		public static final int ic_launcher = 0x7f020010;
		public static final int ic_setting = 0x7f020011;
		public static final int ic_system = 0x7f020012;
		public static final int icon_back = 0x7f020013;
		public static final int icon_background = 0x7f020014;
		public static final int icon_danger = 0x7f020015;
		public static final int icon_junk_clean = 0x7f020016;
		public static final int icon_phone_boost = 0x7f020017;
		public static final int icon_scan = 0x7f020018;
		public static final int icon_virus_delete = 0x7f020019;
		public static final int icon_virus_delete_press = 0x7f02001a;
		public static final int icon_virus_dialog = 0x7f02001b;
		public static final int like = 0x7f02001c;
		public static final int like_click = 0x7f02001d;
		public static final int main_activity_background = 0x7f02001e;
		public static final int round = 0x7f02001f;
		public static final int textview_selector = 0x7f020020;
		public static final int turn_around = 0x7f020021;
	}

	public static final class layout {
		public static final int activity_about = 0x7f030000;
		public static final int activity_boost = 0x7f030001;
		public static final int activity_boost_result = 0x7f030002;
		public static final int activity_clean_result = 0x7f030003;
		public static final int activity_danger = 0x7f030004;
		public static final int activity_main = 0x7f030005;
		public static final int activity_safe = 0x7f030006;
		public static final int activity_scan = 0x7f030007;
		public static final int activity_scan_clean = 0x7f030008;
		public static final int activity_start = 0x7f030009;
		public static final int activity_virus_dialog = 0x7f03000a;
		public static final int custom_dialog = 0x7f03000b;
		public static final int custom_title = 0x7f03000c;
		public static final int item_danger = 0x7f03000d;
		public static final int item_junk = 0x7f03000e;
		public static final int rate_dialog = 0x7f03000f;
		public static final int setting_group_item_layout = 0x7f030010;
		public static final int setting_item_layout = 0x7f030011;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
		public static final int NoTitleDialog = 0x7f070002;
	}

	public static final class string {
		public static final int action_settings = 0x7f060001;
		public static final int about = 0x7f060006;
		public static final int app_name = 0x7f060000;
		public static final int copy_right = 0x7f060007;
		public static final int facebook = 0x7f060004;
		public static final int some_suggestions = 0x7f060002;
		public static final int rate_us = 0x7f060003;
		public static final int share = 0x7f060005;
	}

	public static final class id {
		public static final int about = 0x7f090040;
		public static final int action_facebook = 0x7f09003e;
		public static final int action_rate_us = 0x7f09003d;
		public static final int action_share = 0x7f09003f;
		public static final int adView = 0x7f09000c;
		public static final int available_memory = 0x7f090008;
		public static final int available_memory_unit = 0x7f090009;
		public static final int available_storage = 0x7f090011;
		public static final int available_storage_unit = 0x7f090012;
		public static final int button_back = 0x7f090033;
		public static final int button_clean = 0x7f090029;
		public static final int button_delete = 0x7f090035;
		public static final int button_fix_all = 0x7f090019;
		public static final int button_rate_app = 0x7f09000d;
		public static final int container = 0x7f090000;
		public static final int copy_right_eng = 0x7f090004;
		public static final int danger_app_count = 0x7f090015;
		public static final int fivestar_img = 0x7f090037;
		public static final int freed_memory = 0x7f090006;
		public static final int freed_memory_unit = 0x7f090007;
		public static final int freed_storage = 0x7f09000e;
		public static final int freed_storage_unit = 0x7f09000f;
		public static final int image_icon = 0x7f09002a;
		public static final int image_view1 = 0x7f090020;
		public static final int image_view2 = 0x7f090021;
		public static final int image_view3 = 0x7f090022;
		public static final int image_view4 = 0x7f090023;
		public static final int image_view5 = 0x7f090024;
		public static final int installed_app_count = 0x7f090016;
		public static final int layout_boost = 0x7f09001c;
		public static final int layout_clean = 0x7f09001d;
		public static final int layout_scan = 0x7f09001b;
		public static final int layout_setting = 0x7f09001a;
		public static final int listview_dangers = 0x7f090018;
		public static final int listview_junk = 0x7f090028;
		public static final int listview_setting = 0x7f090041;
		public static final int message = 0x7f090030;
		public static final int negative_button = 0x7f090032;
		public static final int negative_button_rate = 0x7f090038;
		public static final int positive_button = 0x7f090031;
		public static final int positive_button_rate = 0x7f090039;
		public static final int progress_view = 0x7f090005;
		public static final int rate_title = 0x7f090036;
		public static final int scrollView_list = 0x7f090027;
		public static final int search_img = 0x7f090001;
		public static final int setting_group_item_text = 0x7f09003a;
		public static final int setting_item_arrow = 0x7f09003c;
		public static final int setting_item_text = 0x7f09003b;
		public static final int system_app_count = 0x7f09001e;
		public static final int text_cancel = 0x7f09002d;
		public static final int text_junk_size = 0x7f090025;
		public static final int text_label = 0x7f09002b;
		public static final int text_list_count = 0x7f090017;
		public static final int text_recovered_title = 0x7f090010;
		public static final int text_scan_progress = 0x7f090026;
		public static final int text_threats_count = 0x7f09001f;
		public static final int text_title = 0x7f090034;
		public static final int text_uninstall = 0x7f09002e;
		public static final int text_version = 0x7f090002;
		public static final int text_virus_name = 0x7f09002c;
		public static final int title = 0x7f09002f;
		public static final int total_memory = 0x7f09000a;
		public static final int total_memory_unit = 0x7f09000b;
		public static final int total_storage = 0x7f090013;
		public static final int total_storage_unit = 0x7f090014;
		public static final int version = 0x7f090003;
	}

	public static final class anim {
		public static final int anim_scale = 0x7f040000;
	}

	public static final class menu {
		public static final int main = 0x7f080000;
	}
}
