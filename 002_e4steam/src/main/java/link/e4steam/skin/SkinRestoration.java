package link.e4steam.skin;

// TODO(Steam-peer login: identity, player data and skins)
public final class SkinRestoration {
	private SkinRestoration() {}

	public static final class LoginState {
		private Object profile;

		/** Keeps the profile as it is and lets the login go on. */
		public boolean prepare(Object profile) {
			this.profile = profile;
			return true;
		}

		public Object profile() {return this.profile;}
	}
}
