package br.com.zalrelin.radiorock;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}
		public static int zalrelin_logo = 2130968582;
	}

	public static final class string {
		private string() {}
		public static int app_name = 2131230721;
	}

	public static final class style {
		private style() {}
		public static int Theme_ZalreLinRock = 2131296271;
	}
}
